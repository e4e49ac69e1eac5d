/*
 * Names the three screens the activity switches between: the splash page, the welcome page and the
 * forms.
 */
package icar.app.ECM.HCXY;

/**
 * What CCActivity shows: the first page (splash), the welcome page, or the forms.
 */
public enum PageType {
	FIRST_PAGE, WELCOME, FORM
}
