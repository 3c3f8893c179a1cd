/*
 * Describes one cheat sheet: its type, titles, image base name, points and class name, plus lists
 * of cheats and backgrounds and two WWTypedCheats groupings, all created empty in the constructor.
 * The collection fields are read and replaced under one static lock shared by every instance. The
 * lists and groupings themselves are handed out live, so callers add to them directly.
 */
package com.belvarex.mobile.model.legacy;

import java.util.ArrayList;
import java.util.List;

public class WWCheatSheet {
	
	/**
	 * Guards only the assignment and read of the four collection references, not their contents.
	 */
	private static final Object mLock = new Object();
	
	private List<WWCheat> Cheats = null;
	private List<WWCheat> Backgrounds = null;
	private WWTypedCheats ImageTypedCheats = null;
	private WWTypedCheats TypedCheats = null;
	
	private String type;
	private String title;
	private String infotitle;
	private String image;
	private String points;
	private String classname;
	private String icon;
	
	public WWCheatSheet(String _type,String _title,String _infotitle,String _menuimage,String _points,String _classname) {
		type = _type;
		setTitle(_title);
		setInfotitle(_infotitle);
		// The menu image goes through setImage, so a name without a dot makes construction throw.
		setImage(_menuimage);
		setPoints(_points);
		setClassname(_classname);
		setCheats(new ArrayList<WWCheat>());
		setBackgrounds(new ArrayList<WWCheat>());
		setTypedCheats(new WWTypedCheats());
		setImageTypedCheats(new WWTypedCheats());
	}
	
	@Override
	public String toString() {
		return title;
	}
	
	public void setImageTypedCheats(WWTypedCheats _imgtypecheats) {
		synchronized(mLock) {
			ImageTypedCheats = _imgtypecheats;
		}
	}
	
	public WWTypedCheats getImageTypedCheats() {
		synchronized(mLock) {
			return ImageTypedCheats;
		}
	}

	public void setTypedCheats(WWTypedCheats _typecheats) {
		synchronized(mLock) {
			TypedCheats = _typecheats;
		}
	}
	
	public WWTypedCheats getTypedCheats() {
		synchronized(mLock) {
			return TypedCheats;
		}
	}

	public String getType() { return type; }
	
	public void setClassname(String _classname) {
		classname = _classname;
	}
	
	public String getClassname() { return classname; }
	
	public void setTitle(String _title) {
		title = _title;
	}
	
	public String getTitle() { return title; }
	
	public void setInfotitle(String _infotitle) {
		
		infotitle = _infotitle;
		
	}
	public void setImage(String _image) {
				
		// Keeps the text before the first dot: menu.png becomes menu and a.b.png becomes a. With
		// no dot, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		image = _image.substring(0, _image.indexOf("."));
	}
	
	public String getImage() { return image; }
	
	public void setPoints(String _points) {
		points = _points;
	}
	
	public String getPoints() { return points;	}
	
	public void setCheats(List<WWCheat> _cheats) { synchronized(mLock) { Cheats = _cheats; } }
	
	public List<WWCheat> getCheats() { synchronized(mLock) { return Cheats; } }

	public void setBackgrounds(List<WWCheat> _backgrounds) { synchronized(mLock) { Backgrounds = _backgrounds; } }
	
	public List<WWCheat> getBackgrounds() { synchronized(mLock) { return Backgrounds; } }
	
	public void setIcon(String _icon) { icon = _icon;	}
	
	public String getIcon() { return icon;	}

}
