/*
 * Boots the Spring application; component scanning covers the dlab package and its subpackages,
 * including the management beans.
 */
package dlab;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DlabNetApplication {

	public static void main(String[] args) {
		SpringApplication.run(DlabNetApplication.class, args);
	}
	
}
