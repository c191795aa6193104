/*
 * Three no-argument lifecycle calls that a loader implements: init, service and destroy.
 */
package dlab.core.loader;

public interface BaseLoader {

	void init();

	void service();

	void destroy();
}
