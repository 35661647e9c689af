/*
 * One shared bundle, loaded with the default locale when the class initialises; a missing bundle
 * makes that initialisation fail.
 */
package rs.garvilio.apr.nexu;

import java.util.ResourceBundle;

/**
 * The program's texts, loaded once from bundles/global.properties.
 */
public class GlobalRBundle {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("bundles.global");

	public static ResourceBundle getBundle() {
		return bundle;
	}
}
