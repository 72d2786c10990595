/*
 * Sliding-window throttle rule that reuses the fixed-window constructors, from an XML element or
 * from a duration and threshold, while reporting the SLIDING window and the REJECT lock type.
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

public class SlidingWindowThrottleRule extends FixedWindowThrottleRule {

  SlidingWindowThrottleRule(Element throttleEle) throws RuntimeException {

    super(throttleEle);

  }

  public SlidingWindowThrottleRule(String duration, int threshold) throws RuntimeException {

    super(duration, threshold);

  }
  
  /**
   * Sliding Window throttle must have explicit threshold configured. 
   */
  @Override
  protected void validateConfiguration() throws RuntimeException {

    // Any threshold below 1, including 0, is refused with an unchecked exception.
    if (this.threshold < 1) {
      throw new RuntimeException(
          "The configuration 'threshold' is mandatory and the value is must be > 0 for SLIDING window throttle.");
    }

  }
  
  /**
   * Return ThrottlesRule.Windows.SLIDING
   */

  @Override
  public ThrottlesRule.Windows getWindow() {
    return ThrottlesRule.Windows.SLIDING;
  }

  /**
   * Return ThrottleRule.LockType.REJECT 
   */
  @Override
  public ThrottleRule.LockType getLockType() {
    return ThrottleRule.LockType.REJECT;
  }


}
