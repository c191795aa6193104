/*
 * Declares a public class that has no fields or methods.
 */
package dlab.net.gateway.netty.connection.pool;

public class NioConnPoolManager
{
}
