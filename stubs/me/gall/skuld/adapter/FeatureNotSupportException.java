package me.gall.skuld.adapter;

/**
 * Stand-in for the social platform SDK's exception for a feature the platform has not got.
 */
public class FeatureNotSupportException extends Exception {

	public FeatureNotSupportException(int feature) {
		super("Feature not supported: " + feature);
	}
}
