/*
 * Spring configuration class that declares no beans, methods or settings of its own.
 */
package dlab.net.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class NetBeanDefinerConfig {

}
