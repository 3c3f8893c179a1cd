package com.belvarex.mobile.model.legacy;

/**
 * One placement of a cheat sheet figure: its position and angle as the sheet's XML gives them.
 */
public class WWCheatXYTheta {

	private String x;
	private String y;
	private String theta;

	public String getX() { return x; }
	public String getY() { return y; }
	public String getTheta() { return theta; }

	public void setX(String x) { this.x = x; }
	public void setY(String y) { this.y = y; }
	public void setTheta(String theta) { this.theta = theta; }
}
