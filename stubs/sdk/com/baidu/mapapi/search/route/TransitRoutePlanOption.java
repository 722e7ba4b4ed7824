// Stand-in for the Baidu map search SDK (not served by any registry): a public transport route request.
package com.baidu.mapapi.search.route;

public class TransitRoutePlanOption {

	public enum TransitPolicy {
		EBUS_TIME_FIRST
	}

	PlanNode mFrom;
	PlanNode mTo;

	public TransitRoutePlanOption from(PlanNode from) {
		mFrom = from;
		return this;
	}

	public TransitRoutePlanOption to(PlanNode to) {
		mTo = to;
		return this;
	}

	public TransitRoutePlanOption policy(TransitPolicy policy) {
		return this;
	}
}
