package com.adventnet.webclient.components.tree;

/**
 * <P>
 * This class defines the textual constants for the images to be used in the tree
 * non  default images can be specified by setting appropriate values for these constants.
 * 
 */

public class  TreeImageConstants {

        /**
         * Image used to denote empty space or space image
         */
        public static String SPACE_IMAGE = "S"; // No I18N

        /**
         * Image used to denote vertical line
         */
        public static  String VERTICAL_LINE = "V";// No I18N

        /**
         * Image used to denote last leaf of a node
         */
        public static String LAST_LEAF_IMAGE = "L"; // No I18N

        /**
         * Image used to denote a leaf
         */
        public static String LEAF_IMAGE = "E"; // No I18N

        /**
         * Image used to denote a closed node
         */
        public static String NODE_CLOSED_IMAGE = "PC"; // No I18N

        /**
         * Image to be used to denote a last closed node
         */
        public static String LAST_NODE_CLOSED_IMAGE = "PE"; // No I18N

        /**
         * Image used to denode an open node
         */
        public static String NODE_OPENED_IMAGE  = "MC"; // No I18N

        /**
         * Image to be used to denote the last opened node
         */
        public static String LAST_NODE_OPENED_IMAGE = "ME"; // No I18N

}
