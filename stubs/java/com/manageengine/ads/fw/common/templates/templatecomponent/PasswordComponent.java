/*
 * Stand-in for the vendor's template framework: the password component of a template (the
 * password choices of its input, PasswordUIComponent).
 */
package com.manageengine.ads.fw.common.templates.templatecomponent;

import com.manageengine.ads.fw.common.templates.TemplateComponent;

public class PasswordComponent extends TemplateComponent {
}
