package com.adventnet.webclient.components.tree;

import com.adventnet.webclient.ClientException;

import java.util.Properties;

import javax.swing.tree.TreeNode;

/**
 * <p> This interface defines the common methods to be implemented 
 * by all the classes which will be used to render the node of a tree.
 * The BaseTreeTag class will instatiate the appropriate class implementing this
 * interface, call the setTreeNode() method, and will call the other methods
 * to fetch the typical attributes of a node like DisplayName, ActionLink etc.
 *<p>
  * </br>An example implementation, which merely uses .toString () to generate the display name
  * and uses no action link is provided below:</br>                                                                                      

                                                                                                             
       public class DefaultTreeNodeRenderer implements TreeNodeRenderer {                                    
                                                                                                             
            private TreeNode node;                                                                           
            public void setTreeNode(TreeNode node) throws ClientException {                                  
               this.node = node;                                                                             
            }                                                                                                
            public String getDisplayName() {                                                                 
               return node.toString();                                                                       
            }                                                                                                
            public String getActionLink() {                                                                  
               return null;                                                                                  
            }                                                                                                
            public String getImageIcon() {                                                                   
                                                                                                             
               return null;                                                                                  
            }                                                                                                
            public String getID() {                                                                          
               return null;                                                                                  
            }                                                                                                
                                                                                                             
            public String getTarget() {                                                                      
               return null;                                                                                  
            }                                                                                                
                                                                                                             
            public java.util.Properties getNodeProperties() {                                                
               return null;                                                                                  
            }                                                                                                
       }                                                                                                     
                                                                                                             
  * </br>The above given example implementation can be used as a type of the attribute named
  * 'treeNodeRenderer'. In the above case the 'treeNodeRenderer' attribute of the tree should be set
  * to 'my.package.path.DefaultTreeNodeRenderer'   
 * 
 * 
 */

public interface  TreeNodeRenderer {

	/**
	 *	<p> Sets current TreeNode whose attributes are to be fetched
	 *	thereafter
	 *
	 * @param treeNode <CODE>TreeNode</CODE> to be set
	 * @exception ClientException
	 */
	public void setTreeNode(TreeNode treeNode) throws ClientException;

	/**
	 *	<p> Gets the diplay name of the current Node
	 *
	 * @return Display name
	 */
	
	public String getDisplayName();

	/**
	 *	<p> Gets the action link of the current Node
	 *
	 * @return Action link
	 */
	public String getActionLink();

	/**
	 *	<p> Gets the Target of the current Node
	 *
	 * @return Target
	 */
	public String getTarget();

	/**
	 * <p> Gets the Image of the current node
	 * @return Image
	 */
	public String getImageIcon();

	/**
	 * <P> Gets the ID of the current node for e.g., if we want to identify a 
	 * node in a tree uniquely this method can be used to set a unique ID for that
	 * particular node.
	 * @return ID
	 */
	public String getID();

	/**
	 * <p> Gets the Property names and it corresponding Values which can be used while writing the Javascript methods
	 * at Node Level (client side)
	 * @return Node Prpoerties as a java.util.Properties
	 */
	public Properties getNodeProperties();
}
