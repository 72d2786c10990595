/*
 * Stand-in for the vendor's web client components: the base of the body tags that show a data model:
 * the model is the object named by the dataSource attribute in page, request, session or application
 * scope, and util creates the helper classes named in tag attributes.
 */
package com.adventnet.webclient.components;

import com.adventnet.webclient.ClientException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public abstract class BaseTagSupport extends BodyTagSupport {

	/** Creates instances of the classes named in tag attributes, through the web application's class loader. */
	public static class Util {
		public Object createInstance(String className) throws ClientException {
			if (className == null) {
				throw new ClientException("No class name given");
			}
			try {
				return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | LinkageError e) {
				throw new ClientException("Cannot create an instance of " + className + ": " + e, e);
			}
		}
	}

	protected String dataSource;
	protected final Util util = new Util();

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public int doStartTag() throws JspTagException {
		return EVAL_BODY_BUFFERED;
	}

	/** The object named by dataSource in the page, request, session or application scope, or null. */
	public Object getDataModel() {
		return dataSource != null ? pageContext.findAttribute(dataSource) : null;
	}
}
