/*
 * Holds one route's identity, termini, service hours, interval and endpoint coordinates and times,
 * all set once in the constructor and read through getters with no setters. Its fields match the
 * extras that RouteDetailsActivity reads.
 */
package com.selvavia.apps.boardbus;

public class RouteList {
	
	private String rtId, rtName, rtClass, terminus0, terminus1, via, rtSrvFrm, rtSrvUpTo, rtSrcDateTime, rtDestDateTime;
	private double rtSrcLat, rtSrcLng, rtDestLat, rtDestLng;
	private int rtTimeGap;
	
	/**
	 * Each source and destination is given as latitude, longitude and then date-time. Many
	 * parameters share a type, so swapped arguments still compile and silently move values to the
	 * wrong fields.
	 */
	public RouteList(String rtId, String rtName, String rtClass, String terminus0, String terminus1, String via, 
			String rtSrvFrm, String rtSrvUpTo, int rtTimeGap, double rtSrcLat, double rtSrcLng, String rtSrcDateTime, 
				double rtDestLat, double  rtDestLng, String rtDestDateTime) {
		this.rtId = rtId;
		this.rtName = rtName;
		this.rtClass = rtClass;
		this.terminus0 = terminus0;
		this.terminus1 = terminus1;
		this.via = via;
		this.rtSrvFrm = rtSrvFrm;
		this.rtSrvUpTo = rtSrvUpTo;
		this.rtTimeGap = rtTimeGap;
		this.rtSrcLat = rtSrcLat;
		this.rtSrcLng = rtSrcLng;
		this.rtSrcDateTime = rtSrcDateTime;
		this.rtDestLat = rtDestLat;
		this.rtDestLng = rtDestLng;
		this.rtDestDateTime = rtDestDateTime;
	}
	
	public String getRtId() {
		return (rtId);
	}
	
	public String getRtName() {
		return (rtName);
	}

	public String getRtClass() {
		return (rtClass);
	}
	
	public String getTerminus0() {
		return (terminus0);
	}
	
	public String getTerminus1() {
		return (terminus1);
	}
	
	public String getVia() {
		return (via);
	}
	
	public String getRtSrvFrm() {
		return (rtSrvFrm);
	}
	
	public String getRtSrvUpTo() {
		return (rtSrvUpTo);
	}
	
	public int getRtTimeGap() {
		return (rtTimeGap);
	}
	
	public double getRtSrcLat() {
		return (rtSrcLat);
	}
	
	public double getRtSrcLng() {
		return (rtSrcLng);
	}
	
	public String getRtSrcDateTime() {
		return (rtSrcDateTime);
	}
	
	public double getRtDestLat() {
		return (rtDestLat);
	}
	
	public double getRtDestLng() {
		return (rtDestLng);
	}
	
	public String getRtDestDateTime() {
		return (rtDestDateTime);
	}
}
