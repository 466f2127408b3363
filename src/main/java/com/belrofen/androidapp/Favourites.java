package com.belrofen.androidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Favourites extends ArrayList<Favourite> {
	
	private static final long serialVersionUID = 1L;
	
	//This is the class which stores our favourites using strings
	//This doesnt really need to be an ArrayList<Favourite>, although we have taken advantage of that
	//This could be an ArrayList<String>, parsing the Favourite from the string when needed
	
	Context context;
	
	public Favourites(Context context) {
		super();
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Favourite.idcounter = prefs.getInt("favidcounter", 1);
		for (String dat : prefs.getString("favourites", "").split("\\|\\*\\|"))
			if (dat.length() > 0)
				super.add(new Favourite(dat.split("\\|", 6)));
	}
	
	public void save() {
		String dat = "";
		//Build a string to store in storage, made from iterating over each Favourite
		for (Favourite act : this) {
			if (dat != "") dat += "|*|";
			dat += act.toString();
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("favourites", dat).putInt("favidcounter", Favourite.idcounter).commit();
	}
	
	public static String MACToString(byte[] MAC) {
		String out = "";
		for (byte byt : MAC) out += Byte.toString(byt) + ":";
		return out;
	}
	
	public static byte[] StringToMAC(String text) {
		String[] parts = text.split("\\:");
		byte[] MAC = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			MAC[i] = Byte.parseByte(parts[i]);
		return MAC;
	}
	
}
