/*
 * Holds a list of rate-limiter windows and a throttle credit score. Both are set once by the
 * constructor and only read through getters, and the list is kept by reference.
 */
package com.adventnet.iam.security;

import com.zoho.waf.agent.ratelimiter.Window;

import java.util.List;

public class AgentLiveWindowListThreadLocal{

	private  List<Window> windows;
	private  int throttleCreditScore; 
    public AgentLiveWindowListThreadLocal(List<Window> windows, int throttleCreditScore) {
		super();
		this.windows = windows;
		this.throttleCreditScore = throttleCreditScore;
	}
    public List<Window> getWindowList() {
		return windows;
	}
    public  int getThrottleCreditScore() {
		return throttleCreditScore;
	}
	
	

}
