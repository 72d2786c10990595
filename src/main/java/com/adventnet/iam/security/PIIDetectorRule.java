/*
 * Pairs a PIIClassifier with a PIIHandler for one rule. Callers read both through getters and may
 * replace either through setters after construction.
 */
package com.adventnet.iam.security;

import com.zoho.security.zsecpiidetector.PIIClassifier;
import com.zoho.security.zsecpiidetector.handler.PIIHandler;

import org.w3c.dom.Element;

public class PIIDetectorRule {

    /**
     * Both start null, but the constructor always assigns them, so a getter returns null only
     * after its setter was given null.
     */
    private PIIClassifier piiClassifier = null;
    private PIIHandler piiHandler = null;

    /**
     * Builds the classifier from the "categories" and "sensitivities" child
     * elements of the given element. The default PII handler is used.
     */
    public PIIDetectorRule(Element classifier)
    {
        Element categoryElement = RuleSetParser.getFirstChildNodeByTagName(classifier, "categories");
        Element sensitivityElement = RuleSetParser.getFirstChildNodeByTagName(classifier, "sensitivities");
        
        // Initial values go through the public setters rather than direct field writes, so a
        // subclass overriding a setter also sees them.
        this.setPiiClassifier(new PIIClassifier(categoryElement, sensitivityElement, null));
        this.setPiiHandler(PIIHandler.DEFAULT_PII_HANDLER);
    }

    public PIIClassifier getPiiClassifier()
    {
        return piiClassifier;
    }

    public void setPiiClassifier(PIIClassifier piiClassifier)
    {
        this.piiClassifier = piiClassifier;
    }

    public PIIHandler getPiiHandler()
    {
        return piiHandler;
    }

    public void setPiiHandler(PIIHandler piiHandler)
    {
        this.piiHandler = piiHandler;
    }

}
