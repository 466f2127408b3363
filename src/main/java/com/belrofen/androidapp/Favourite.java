package com.belrofen.androidapp;

class Favourite {

	//The favourite class is used to store the parameters related to a server favourite
	
	public static int idcounter = 1;
	
	public Favourite() {
		this.id = idcounter++;
	}
	
	public Favourite(String[] item) {
		this.id = Integer.parseInt(item[0]);
		this.type = item[1];
		this.ip = item[2];
		this.mac = item[3];
		this.name = item[4];
		if (item.length > 5) this.path = item[5];
	}
	
	public String toString() {
		return Integer.toString(this.id) + "|" + this.type + "|" + ip + "|" + mac + "|" + name + "|" + (path == null ? "" : path);
	}
	
	public Integer id;
	public String type;
	public String name;
	public String ip;
	public String mac;
	public String path;
	public boolean isOnline;

}
