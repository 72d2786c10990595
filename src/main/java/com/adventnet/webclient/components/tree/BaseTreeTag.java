package com.adventnet.webclient.components.tree;

import com.adventnet.webclient.ClientException;
import com.adventnet.webclient.components.BaseTagSupport;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * <P> This is an Abstract class which defines the methods and
 * those variables which are common to all Tree Tags and subclasses the 
 * BaseTagSupport class. It will be extended to by the other
 * Tree tags like <CODE>SwipeTreeTag</CODE> and 
 * <CODE>SimpleTreeTag</CODE>. 
 * <P>
 * This Tag is used to show the contents of a TreeModel.
 * And also internally uses the TreeNodeRenderer implementor to
 * render each node in the tree. 
 * <P>
 * The various attributes for this tag are listed below
 * <P>
 * <Table cellpadding="10" border="1">
 * <th>Attribute name</th> <th>Description</th>
 * <tr>
 * 	<td>dataSource</td>
 * 	<td>The name of the java.swing.tree.TreeModel object in the page,
 *		request, session or application context.
 *	</td>
 * </tr>
 * <tr>
 * 	<td>treeNodeRenderer</td>
 * 	<td>(Optional) A class name which implements TreeNodeRenderer.
 *		This class will be used to render each node in the tree.
 * 	</td>
 * </tr>
 * <tr>
 * 	<td>showLines</td>
 * 	<td>(Optional) If set to true (which is default), the images simulating
 *		horizontal and vertical lines will also be there. If set to 
 *		false, those will not be shown.
 * 	</td>
 * </tr>
 * <tr>
 * 	<td>showRootNode</td>
 * 	<td>(Optional) If set to true (which is default) it and its descendants
 *              will be shown in the UI. If set to false, only its children and their
 *              descendants nodes will be shown in the UI.
 *      </td>
 * </tr>
 * <tr>
 *      <td>nodeToOpen</td>
 *      <td>(Optional) If this attribute is specified then the given key should specify
 *              a java.util.List in pageContext that consists of the nodeIDs to be opened.
 *      </td>
 * </tr>
 * </Table>
 * 
 */
public abstract class BaseTreeTag extends BaseTagSupport {
	/** 
	 * The root of the treeModel
	 */
	public TreeNode rootNode = null;
	/** 
	 * All the nodes which are to be currently displayed 
	 */
	public ArrayList nodes = null;
	/** 
	 * Images to be displayed before the nodes
	 */
	public ArrayList treeImages = null;				// ArrayList of ArrayList's
	/** 
	 * Total number of nodes that are to be displayed.
	 */
	public int totalCount = 0;						// Total number of nodes
	/** 
	 * Current Number of nodes set for display
	 * used for iterations.
	 */
	public int currentCount = 0;					// Current Number of Nodes
	/** 
	 * ArrayList of nodeIDs of opened nodes
	 */
	public ArrayList openedNodes = null;			// ArrayList of opened Nodes
	/** 
	 * HttpSession object of the current tree
	 */
	protected HttpSession session = null;			// Session Object
	/**
	 * Levels of each node that is currently set for display
	 */
	protected Hashtable levels = null;				// Levels
	/**
	 * Class name of the class implementing TreeNodeRenderer
	 */
	protected String rendererClass = null;
	/**
	 * Whether horizontal lines are to be shown or not
	 */
	protected boolean showLines = true;
	/** HttpServletRequest instance */
	protected HttpServletRequest request = null;
	/** Properties set for this node */
	private Properties nodeProps  = null;
	/**
	 * To show the root node or not.
	 */
    public boolean showRootNode = true;

	/**
	 * The name of an attribute in the page where the list of nodeIDs to be opened is specified.
	 */
	private String nodeToOpen = null;

   /**
    * If this is set to true then the first child of the root node will be opened
    * by default.
    */
    private boolean openFirstChild = false;

	/** Session Variable name */
	private StringBuffer nodeVar = null;

	/** The unique id for the tree, from the uniqueId attribute of the tag. */
    protected String uniqueId;

    /** Property setter for showLines */
    public void setShowLines(boolean showLines) {
       this.showLines = showLines;
    }
     /** Property setter for treeNodeRenderer */
    public void setTreeNodeRenderer(String treeNodeRenderer) {
       this.rendererClass = treeNodeRenderer;
    }

   /**
    * Property setter for showRootNode
    */
    public void setShowRootNode(boolean showRootNode) {
        this.showRootNode = showRootNode;
    }

   /**
    * Property setter for openFirstChild
    */
    public void setOpenFirstChild(boolean openFirstChild) {
        this.openFirstChild = openFirstChild;
    }

	/**
	 * Property setter for nodeToOpen
	 */
	public void setNodeToOpen(String nodeToOpen) {
		this.nodeToOpen = nodeToOpen;
	}

	/**
	 * <p> This  method will be called when the Tree Tag is encountered in
	 * 	the page. Here we are fetching the treeModel from the dataSource
	 *	and putting each node in the tree into nodes vector, if the node
	 *	is currently open so that only the open nodes will be set for display.
	 *
	 * @exception JspTagException Error in setting nodes to be displayed.
	 */
	public int doStartTag( ) throws JspTagException {
		super.doStartTag();
		setNodeVar();
		currentCount = 0;
		TreeModel treeModel = (TreeModel)
						getDataModel(); 
		if(treeModel == null) {
			throw new JspTagException(
				"TreeModel retrieved is null ");
		} else {
			if(!showRootNode)
	            currentCount = 1;
			
		}
		nodes = new ArrayList();
		treeImages = new ArrayList();
		levels = new Hashtable();
		session = pageContext.getSession();
		request = (HttpServletRequest)pageContext.getRequest();
		String nVar = getKey() + "_OPENED-NODES";
		openedNodes = (ArrayList)session.getAttribute(
								nVar);
		if(openedNodes == null) {
			openedNodes = new ArrayList();
    	    if(openFirstChild && ((TreeNode)treeModel.getRoot()).getChildCount() > 0) {
                TreeNode treeNode  = (TreeNode)treeModel.getRoot();
                TreeNode firstChild = treeNode.getChildAt(0);
				TreeNodeRenderer nodeRenderer = getRendererImpl();
				try {
					nodeRenderer.setTreeNode(firstChild);
				}catch(ClientException ce) {
					throw new JspTagException(ce.getMessage());
				}
				String nodeID = nodeRenderer.getID();
                openedNodes.add(nodeID);
				
				if(uniqueId != null) {
                	pageContext.getSession().setAttribute(uniqueId + "_nodeClicked", nodeID);
				}
            }	
		}
		
        if(nodeToOpen != null) {
			List openList = (List)pageContext.findAttribute(nodeToOpen);
	        if(openList != null) {
				int size = openList.size();
				for(int i = 0; i < size; i++) {
					String value = (String)openList.get(i);
					if (!openedNodes.contains(value)){
						openedNodes.add(value);
					}
	
				}
			}
		}
        setOpenedNodes();
		rootNode = (TreeNode)treeModel.getRoot();
		TreeNodeRenderer rootRenderer = 
						getRendererImpl();
		try {
			rootRenderer.setTreeNode(rootNode);

		}catch(ClientException ce) {
			throw new JspTagException(ce.getMessage());
		}

		String rootID = rootRenderer.getID();
		if(!openedNodes.contains(rootID))
			openedNodes.add(rootID);
		
		iterateChildren(rootNode,TreeImageConstants.LAST_NODE_OPENED_IMAGE,0);
		session.setAttribute(nVar,openedNodes);
		totalCount = nodes.size();
		return EVAL_BODY_TAG;
	}

	/**
	 * Method for evaluating the opened nodes 
	 * depending on each tree.
	 */
	protected abstract void setOpenedNodes();
	/**
	 * <p> Method for setting the First Node for display which will
	 * be used by the tree when iterating through the nodes
	 *
	 * @exception JspTagException Error in setting first Node for display.
	**/

	public void doInitBody() throws JspTagException {
	  try {
			executeBody();
	  }catch(ClientException ce) {
			throw new JspTagException(ce.getMessage());
	  }
	}
	/**
	 * <p>Method for setting the next node in the tree which is
	 * to be displayed.
	 *
	 * @exception JspTagException Error in setting next node for display.
	 **/
	public int doAfterBody() throws JspTagException {
		if(currentCount < totalCount) 
			currentCount++;
		else 
			return EVAL_PAGE;
		try {
			return executeBody();
		}catch(ClientException ce) {
			throw new JspTagException(ce.getMessage());
		}
	}
	/**
	 * <p>Method for setting current node from nodes ArrayList in the page
	 * context.
	 *
	 * @exception ClientException Error in setting current node in the Page Context
	 */
	private int executeBody() throws ClientException {
		if(currentCount < totalCount) {
		  TreeNodeRenderer treeRenderer =
			 (TreeNodeRenderer)nodes.get(currentCount);
		  pageContext.setAttribute("TREE-IMAGES",treeImages.get(currentCount));
		  setAttributes(treeRenderer);
		  return EVAL_BODY_TAG;
		}
		return EVAL_PAGE;
	}
	/**
	 *	<p> Sets attributes of current node in the page
	 *	context
	 *
	 * @param nodeRenderer Noderenderer instance to be set
	 */
	protected void setAttributes(TreeNodeRenderer nodeRenderer) {
		String name = nodeRenderer.getDisplayName();
		String action = nodeRenderer.getActionLink();
		String icon = nodeRenderer.getImageIcon();
		String target = nodeRenderer.getTarget();
		String id = nodeRenderer.getID();
		nodeProps = nodeRenderer.getNodeProperties();
		if(name != null)
			pageContext.setAttribute("DISPLAY_NAME",name); // No I18N
		if(action != null)
			pageContext.setAttribute("ACTION_LINK",action); // No I18N
		if(icon != null)
			pageContext.setAttribute("IMAGE_ICON",icon); // No I18N
		if(target != null)
			pageContext.setAttribute("TARGET",target); // No I18N
		if(id!= null)  {
			pageContext.setAttribute("NODEID",id); // No I18N
			String level = (String)levels.get(id);
			pageContext.setAttribute("NODE_LEVEL",level); // No I18N
		}
		if(nodeProps != null) {
			Enumeration enumeration = nodeProps.propertyNames();
			while(enumeration.hasMoreElements()) {
				String propName = (String)enumeration.nextElement();
				Object propValue = nodeProps.get(propName);
				pageContext.setAttribute(propName,propValue);
			}
		}
	}

	/**
   	 * <p>Recursive method for adding images to tree nodes.
	 *
	 * @param treeNode current tree node under iteration
	 * @param image to be displayed
	 *
	 * @return <CODE>ArrayList</CODE> containing the image list
	 */
	protected ArrayList setImageVector(TreeNode treeNode, String image) {
		ArrayList imageVector = new ArrayList();
		imageVector.add(image);
		setImages(treeNode,imageVector);
		return imageVector;
	}
	protected ArrayList setImages(TreeNode treeNode , ArrayList imageVector) {
		       if(treeNode != null) {
        			TreeNode parent = treeNode.getParent();
                	if(parent != null) {
                    	int childCount = parent.getChildCount();
                    	if(parent.getChildAt(childCount-1).equals(treeNode)) {
                        	imageVector.add(0,TreeImageConstants.SPACE_IMAGE);
                    	} else {
                    		if (showLines)
		                        imageVector.add(0,TreeImageConstants.VERTICAL_LINE);
                    		else
				                imageVector.add(0,TreeImageConstants.SPACE_IMAGE);      
					}
                    	setImages(parent,imageVector);
                	}
                	if(treeNode == rootNode && showRootNode )  {
						imageVector.add(0,TreeImageConstants.SPACE_IMAGE);
						
					}
            	}
				return imageVector;
		
	}
	/**
	 * <p> Recursively iterates through the treeNodes and sets the images for each node.
	 * @param treeNode TreeNode under evaluation
	 * @param img1 image for the current node
	 * @param level Level of the node
	 *
	 * @exception JspTagException error in retreiving node images.
	**/

	protected void iterateChildren(TreeNode treeNode,String img1,int level)
																throws JspTagException {
		TreeNodeRenderer nodeRenderer =
				getRendererImpl();
		try {
			nodeRenderer.setTreeNode(treeNode);
		}catch(ClientException ce) {
		  throw new JspTagException(ce.getMessage());
		}

		String nodeID = nodeRenderer.getID();
		levels.put(nodeID,new Integer(level).toString());
		nodes.add(nodeRenderer);
		if(openedNodes.contains(nodeID)) {

			ArrayList imageVector = setImageVector(treeNode.getParent(),img1);
			treeImages.add(imageVector);
			int childCount = treeNode.getChildCount();
			for(int i = 0;i<childCount;i++) {
				TreeNode childNode =
					treeNode.getChildAt(i);
				if(!childNode.isLeaf()) {
					if(showLines) {
						if(i==childCount-1) {
							iterateChildren(childNode,
							TreeImageConstants.LAST_NODE_OPENED_IMAGE,level+1);
						} else {
							iterateChildren(childNode, TreeImageConstants.NODE_OPENED_IMAGE,level + 1);
						}
					} else
						iterateChildren(childNode, TreeImageConstants.LAST_NODE_OPENED_IMAGE, level + 1);
				}
				else {
					TreeNodeRenderer childRenderer =
									getRendererImpl();
					try {
						childRenderer.setTreeNode(childNode);
					}catch(ClientException ce) {
						throw new JspTagException(ce.getMessage());
					}
					nodes.add(childRenderer);
					String childID = childRenderer.getID();
					levels.put(childID,new Integer(level+1).toString());
					ArrayList cVector = null;
					if(showLines) {
						if(i == childCount-1 ) {
							cVector = setImageVector(
											childNode.getParent(),
											TreeImageConstants.LAST_LEAF_IMAGE
											);
						} else {
							cVector = setImageVector(
											childNode.getParent(),
											TreeImageConstants.LEAF_IMAGE
										);
						}
					}
					else
						cVector = setImageVector(childNode.getParent(),
												TreeImageConstants.SPACE_IMAGE);
					treeImages.add(cVector);
				}
			}
		} else {
			TreeNode parentNode = treeNode.getParent();
			if(parentNode != null) {
            	int childs = parentNode.getChildCount();
				ArrayList imageVector = null;
				if(showLines) {
					if(parentNode.getChildAt(childs-1) == treeNode) {
						imageVector = setImageVector(treeNode.getParent(),TreeImageConstants.LAST_NODE_CLOSED_IMAGE);
					} else
						imageVector = setImageVector(treeNode.getParent(),TreeImageConstants.NODE_CLOSED_IMAGE);
				} else
					imageVector = setImageVector(treeNode.getParent(),TreeImageConstants.LAST_NODE_CLOSED_IMAGE);
				treeImages.add(imageVector);
			}
		}
	}

	/**
	 * <p> Writes the output if html is specified in the body. Also removes the
	 *	node properties that were set in the page context.
	 *
	 * @exception JspTagException error during writing the output.
	**/
	public int doEndTag() throws JspTagException {
		try {
			bodyContent.writeOut(bodyContent.getEnclosingWriter());
		}
		catch(Exception e) {
			throw new JspTagException("Error in writing to the output"+
									e);
		}
		if(nodeProps != null) {
			Enumeration enumeration =
						nodeProps.propertyNames();
			while(enumeration.hasMoreElements()) {
				String propName = (String)enumeration.nextElement();
				pageContext.removeAttribute(propName);
			}
		}
	   return EVAL_PAGE;
	}
	public TreeNodeRenderer getRendererImpl() throws JspTagException {
		TreeNodeRenderer instance = null;
		try {
			instance = (TreeNodeRenderer) util.createInstance(rendererClass); 
			if (instance instanceof AdvancedTreeNodeRenderer) {
				((AdvancedTreeNodeRenderer)instance).setPageContext(pageContext);
			}
			return instance;
		}
		catch (ClientException e) {
			throw new JspTagException(e.getMessage());
		}
	}
    private void setNodeVar() {
        nodeVar = new StringBuffer();
        if(dataSource != null)
            nodeVar.append(dataSource);
        nodeVar.append("_");
        if(showLines) {
            nodeVar.append("showLines");
        } else {
            nodeVar.append("hideLines");
        }
        nodeVar.append("_");
        if(showRootNode) {
            nodeVar.append("showRootNode");
        } else {
            nodeVar.append("hideRootNode");
        }
    }
    public String getKey() {
        if (uniqueId != null) {
            return uniqueId;
        }
        return nodeVar.toString();
    }

    /** Returns the unique-id of the tree
     * @todo What if there are two trees with the same dataSource, and one of them has uniqueId and the other does not ?
	 * 		 Why do we want to MAKE that situation possible ?
     */
    public String getUniqueId() {
        return this.uniqueId;
    }

    /** This metohd sets the unique-id of the tree
     */
    public void setUniqueId(String uniqueIdArg) {
        this.uniqueId = uniqueIdArg;
	}

	/**
	 * In case there is a uniqueId attribute specified in the tag, this method will get the state from the
	 * Session, else it will read it from the request parameter.
	 */
	protected String getStateParameter(String parameter) {
		if(this.uniqueId == null) {
			return request.getParameter(parameter);
		}
		return (String)session.getAttribute(this.uniqueId + "_" + parameter);
	}

	/**
	 * This method gets the current state parameter and, when a uniqueId is set, removes it
	 * from the Session so that it is read only once.
	 */
	protected String getCurrentStateParameter(String parameter) {
		if(this.uniqueId == null) {
			return request.getParameter(parameter);
		}
		String attr = (String)session.getAttribute(this.uniqueId + "_" + parameter);
        session.removeAttribute(this.uniqueId + "_" + parameter);
		return attr;
	}

}
