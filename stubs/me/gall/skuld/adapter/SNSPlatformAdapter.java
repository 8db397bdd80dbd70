package me.gall.skuld.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the social platform SDK's adapter: records each launched feature; a feature it has
 * not got throws.
 */
public class SNSPlatformAdapter {

	private final int featureCount;
	public final List<Integer> launched = new ArrayList<Integer>();

	public SNSPlatformAdapter(int featureCount) {
		this.featureCount = featureCount;
	}

	public void launch(int feature) throws FeatureNotSupportException {
		if (feature < 0 || feature >= featureCount)
			throw new FeatureNotSupportException(feature);
		launched.add(feature);
	}
}
