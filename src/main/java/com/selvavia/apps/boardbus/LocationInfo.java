/*
 * Reverse-geocodes a latitude and longitude by fetching a JSON response from a geocoding web
 * service and reducing it to one delimited string. getLocationInfoViaJSON calls getLocationInfo
 * for the parsed response, keeps the first result, collects its address components by type, and
 * builds both a four-part locality summary and a full address line. Any network or parse failure
 * yields an empty JSON object, which the caller turns into an empty string because the status is
 * then not OK.
 */
package com.selvavia.apps.boardbus;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo {

	/**************************************************
	 * Build the location string for the given coordinates
	 **************************************************/
	public String getLocationInfoViaJSON(double lat, double lng) throws JSONException { 
		JSONObject jsonObj = this.getLocationInfo(lat, lng);

		// Each part keeps its trailing separator (comma-space or space), so the concatenation
		// below needs no joining logic; a part that was not found stays empty and drops out.
		String streetNumber  = "";
		String premise = "";
		String route = "";
		String neighborhood = "";
		String sublocalityLevel5 = "";
		String sublocalityLevel4 = "";
		String sublocalityLevel3 = "";
		String sublocalityLevel2 = "";
		String sublocalityLevel1 = "";
		String locality = "";
		String administrativeAreaLevel1 = "";
		String country = "";
		String postalCode = "";
		// The tmp copies hold the same sublocality names ending in a space instead of a comma, for
		// use when the next finer level was not found.
		String tmpSublocalityLevel2 = "";
		String tmpSublocalityLevel3 = "";
		String tmpSublocalityLevel4 = "";
		String tmpSublocalityLevel5 = "";
		List<String> val = null;

		// optString gives an empty string when status is absent, as with the empty object from a
		// failed fetch, so that case falls through to the blank return at the end.
		String str_status = jsonObj.optString("status");
		if (str_status.equalsIgnoreCase("OK")) {
			JSONArray results = jsonObj.getJSONArray("results");
			// Only the first result is read; an OK status with an empty results array throws
			// JSONException here.
			JSONObject r = results.getJSONObject(0);
			JSONArray typesArray = r.getJSONArray("address_components");	

			for (int j=0; j < typesArray.length(); j++){
				JSONObject compObj = typesArray.getJSONObject(j);           
				String longName = compObj.getString("long_name");
				JSONArray types = compObj.getJSONArray("types");
				// Only the first listed type classifies a component, and a later component with
				// the same type overwrites the earlier one.
				String compType = types.getString(0);           

				if (compType.equalsIgnoreCase("premise")){
					premise = longName+ " ";
				}
				else if (compType.equalsIgnoreCase("street_number")){
					streetNumber = longName + ", ";
				}
				else if (compType.equalsIgnoreCase("route")){
					route = longName +" ";
				}
				else if (compType.equalsIgnoreCase("neighborhood")){
					neighborhood = longName + ", ";
				}	
				else if (compType.equalsIgnoreCase("sublocality_level_5")){
					sublocalityLevel5 = longName + ", ";
					tmpSublocalityLevel5 = longName + " ";
				}
				else if (compType.equalsIgnoreCase("sublocality_level_4")){
					sublocalityLevel4 = longName + ", ";
					tmpSublocalityLevel4 = longName + " ";
				}
				else if (compType.equalsIgnoreCase("sublocality_level_3")){
					sublocalityLevel3 = longName + ", ";
					tmpSublocalityLevel3 = longName + " ";
				}
				else if (compType.equalsIgnoreCase("sublocality_level_2")){
					sublocalityLevel2 = longName + ", ";
					tmpSublocalityLevel2 = longName + " ";
				}
				else if (compType.equalsIgnoreCase("sublocality_level_1")){
					sublocalityLevel1 = longName + " ";
				}
				else if (compType.equalsIgnoreCase("locality")){
					locality = longName + ", ";
				}	
				else if (compType.equalsIgnoreCase("administrative_area_level_1")){
					administrativeAreaLevel1 = longName +" ";
				}
				else if (compType.equalsIgnoreCase("country")){
					country = longName + ", ";
				}
				else if (compType.equalsIgnoreCase("postal_code")){
					postalCode = longName;
				}
			}	

			// When level 1 was not found, level 2 (if found) switches to its space-ending form;
			// each following check does the same for the next level when the one before it was not
			// found.
			if (sublocalityLevel1.equals("") && !tmpSublocalityLevel2.equals("")) 
				sublocalityLevel2 = tmpSublocalityLevel2;    

			if (sublocalityLevel2.equals("") && !tmpSublocalityLevel3.equals("")) 
				sublocalityLevel3 = tmpSublocalityLevel3;    

			if (sublocalityLevel3.equals("") && !tmpSublocalityLevel4.equals("")) 
				sublocalityLevel4 = tmpSublocalityLevel4;    

			if (sublocalityLevel4.equals("") && !tmpSublocalityLevel5.equals(""))  
				sublocalityLevel5 = tmpSublocalityLevel5;
			/**************************************************
			 * Store the full location information received via Google API
			 **************************************************/
			String locationDetails = streetNumber + premise + route + neighborhood + sublocalityLevel5 + sublocalityLevel4 + sublocalityLevel3 + sublocalityLevel2 + sublocalityLevel1 + 
					locality + administrativeAreaLevel1 + postalCode;
			String tmpSubLocality = "";

			if (!locationDetails.equals("")) {

				if (!sublocalityLevel1.equals("")) 
					tmpSubLocality = sublocalityLevel1;
				else if (!sublocalityLevel2.equals("")) 
					tmpSubLocality = sublocalityLevel2;
				else if (!sublocalityLevel3.equals("")) 
					tmpSubLocality = sublocalityLevel3;
				else if (!locality.equals("")) 
					tmpSubLocality = locality;

				// With sublocality_level_1 Oakdale, locality Riverton, area Northshire and country
				// Freland this gives Oakdale,Riverton,Northshire,Freland: the comma kept on
				// locality separates it from the area, so four comma-separated parts result.
				String tmpLocDetails = tmpSubLocality.trim()+ "," + locality.trim() + administrativeAreaLevel1.trim()+ "," + country.trim();

				if (!tmpLocDetails.equals("")) 
					val =  Arrays.asList(tmpLocDetails.split("\\,"));
			}

			/*******************************************************************************
			 * Return the location details, if available separated with |, else return blank 
			 *******************************************************************************/
			if (val == null || val.size() < 4 || val.get(3) == null || val.get(3).isEmpty() || val.get(0) == null || val.get(0).isEmpty() ||
					val.get(1) == null || val.get(1).isEmpty() || val.get(2) == null || val.get(2).isEmpty() || locationDetails.equals("") || locationDetails == null || locationDetails.isEmpty())
			{
				return "";
			}
			else
				return val.get(3)+"~"+val.get(0)+"|"+val.get(1)+"|"+val.get(2)+"|"+val.get(3)+"~" + locationDetails;
		}
		return "";
	}

	private JSONObject getLocationInfo(double lat, double lng) {

		BufferedReader br = null;
		String result = "";
		try {
			// permitAll lifts StrictMode checks on the calling thread so the blocking network read
			// below can run there; the relaxed policy stays on that thread after this method
			// returns.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 

			// Coordinates are appended using Java's default double-to-text form.
			URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lng +"&sensor=true");

			URLConnection urlConnection = url.openConnection();

			br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));     
			String line;           
			while ((line = br.readLine()) != null) {
				// Lines are joined without separators; JSON treats line breaks only as whitespace,
				// so parsing is unaffected.
				result += line;
			}                             
		}  
		catch (IOException e) {
			// After a read failure the partial or empty text still goes to parsing below.
			e.printStackTrace();
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		JSONObject jsonObj = new JSONObject();  
		try {
			// An empty or cut-off body makes the constructor throw, leaving the empty object
			// created above as the result.
			jsonObj = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}           
}
