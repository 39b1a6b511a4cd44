/*
 * Queries the Distance Matrix web service over HTTPS and turns its JSON answer into simple values:
 * one distance with travel time, one distance alone, or a ranking of up to five nearest
 * destinations. Each public method builds the same query string and fetches it through getRequest.
 * Each returns null when the request throws or the HTTP status is not 200, while JSON parse errors
 * reach the caller as ParseException. Only the first origin row of the response is read.
 * getInstance creates one shared instance lazily.
 */
package com.lorrotra.customerparaiso.utilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GoogleMapsDistances {
	private static GoogleMapsDistances instance = null;
	
	private JSONParser jsonParser = new JSONParser();
	
	/**
	 * Created on the first call and returned on every later call.
	 */
	public static GoogleMapsDistances getInstance() {
		
		if(instance == null) {
			instance = new GoogleMapsDistances();
		}
		return instance;
	}

	/**
	 * Returns the body with its line breaks removed, because readLine strips them and the lines
	 * are joined directly. Any status other than 200, for example 403, gives null. Connection and
	 * read errors are thrown to the caller.
	 */
	private String getRequest(String url) throws Exception {

		
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		con.setRequestMethod("GET");

		int responseCode = con.getResponseCode();

		if(responseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
	 
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			return response.toString();
		} else{
			return null;			
		}
	}
	
	public String getDistanceAndTimeFromPointToPoint(String Origins, String destination) throws ParseException{
		
		String queryResult = null;
		StringBuffer query = new StringBuffer();
		query.append("https://maps.googleapis.com/maps/api/distancematrix/json?");
		// Origins and destination are appended unchanged, so they must already be in a form the
		// URL accepts.
		query.append("origins=").append(Origins);
		query.append("&destinations=").append(destination);
		query.append("&language=es-MX");
		
		// Any exception from the request is swallowed, which leaves queryResult null so the method
		// returns null.
		try {
			queryResult = getRequest(query.toString());
		} catch (Exception e) {
		}
		if(queryResult == null)
		{
			return null;
		}
		else {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(queryResult);
			
			// Only the first row and its first element are used, which is the first origin paired
			// with the first destination.
			JSONArray rows = (JSONArray) jsonObject.get("rows");
			JSONObject datarows = (JSONObject) rows.get(0);
			JSONArray elements = (JSONArray) datarows.get("elements");
			JSONObject elementsdata = (JSONObject) elements.get(0);
			
			JSONObject elementsdatadistance = (JSONObject) elementsdata.get("distance");
			// The duration value is divided by 60 and rounded half up below, so a value of 90
			// becomes 2 minutes.
			JSONObject elementsdataduration = (JSONObject) elementsdata.get("duration");
			// A destination without a route comes with no distance or duration.
			if (elementsdatadistance == null || elementsdataduration == null) {
				return null;
			}
			
			//METROS
			int DistanceInMeters = Integer.parseInt(elementsdatadistance.get("value").toString());
			//MINUTOS
			int DurationInMinutes = Math.round(Integer.parseInt(elementsdataduration.get("value").toString()) / 60f);
			
			// The minutes are rounded: 5000 m and 719 s give "5000|12".
			return DistanceInMeters + "|" + DurationInMinutes; 
		}
	}
	
	/**
	 * Sends the same request as the method above but returns only the first element's distance
	 * value as an unparsed string, for example "5000".
	 */
	public String getDistanceFromPointToPoint(String Origins, String destination) throws ParseException{
		
		String queryResult = null;
		StringBuffer query = new StringBuffer();
		query.append("https://maps.googleapis.com/maps/api/distancematrix/json?");
		query.append("origins=").append(Origins);
		query.append("&destinations=").append(destination);
		query.append("&language=es-MX");
		
		try {
			queryResult = getRequest(query.toString());
		} catch (Exception e) {
		}
		if(queryResult == null)
		{
			return null;
		}
		else {
	        // Parsea cadena JSON y creamos un enlace a ella
	        JSONParser parser = new JSONParser();
	        JSONObject jsonObject = (JSONObject) parser.parse(queryResult);
			
	        //Obtenemos el array de resultados
	        JSONArray rows = (JSONArray) jsonObject.get("rows");
	        JSONObject datarows = (JSONObject) rows.get(0);
	        JSONArray elements = (JSONArray) datarows.get("elements");
	        JSONObject elementsdata = (JSONObject) elements.get(0);
	        
	        JSONObject elementsdatadistance = (JSONObject) elementsdata.get("distance");
	        // A destination without a route comes with no distance.
	        if (elementsdatadistance == null) {
	        	return null;
	        }
	        
	        return elementsdatadistance.get("value").toString(); 
		}
		
	}

	/**
	 * The index stored for each result is the position of that element in the response, which
	 * follows the order of the destinations in points.
	 */
	public String[][] getCloserPoints(String Origins, String points ) throws ParseException{
		
		String queryResult = null;
		StringBuffer query = new StringBuffer();
		query.append("https://maps.googleapis.com/maps/api/distancematrix/json?");
		query.append("origins=").append(Origins);
		query.append("&destinations=").append(points);
		query.append("&language=es-MX");
		
		try {
			queryResult = getRequest(query.toString());
		} catch (Exception e) {
		}
		if(queryResult == null)
		{
			return null;
		}
		else {
			JSONParser parser = new JSONParser();
			JSONObject jsonObject = (JSONObject) parser.parse(queryResult);
			
			JSONArray rows = (JSONArray) jsonObject.get("rows");
			JSONObject datarows = (JSONObject) rows.get(0);
			JSONArray elements = (JSONArray) datarows.get("elements");
			
			// Five [distance, index] slots kept in ascending order of distance; 999999999 and "-"
			// mark an empty slot, and these values stay when fewer than five routes exist.
			String[][] Closest5Point = {{"999999999","-"},{"999999999","-"},{"999999999","-"},{"999999999","-"},{"999999999","-"}};
			
			for (int i = 0; i < elements.size(); i++) {
				JSONObject elementsdatadistance = (JSONObject) ((JSONObject) elements.get(i)).get("distance");
				// A destination without a route is left out.
				if (elementsdatadistance == null) {
					continue;
				}
				
				int DistanceInMeters = Integer.parseInt(elementsdatadistance.get("value").toString());
				// Each distance goes into the first slot holding a larger value, and the slots
				// below it shift down one place, dropping the fifth. An equal distance goes after
				// the one already stored. For example, distances 800, 300 and 500 give [300,1],
				// [500,2], [800,0], then two empty slots.
				if(Integer.parseInt(Closest5Point[0][0]) > DistanceInMeters)
				{
					if(Integer.parseInt(Closest5Point[0][0]) != 0)
					{
						Closest5Point[4][0] = Closest5Point[3][0];
						Closest5Point[4][1] = Closest5Point[3][1];
						
						Closest5Point[3][0] = Closest5Point[2][0];
						Closest5Point[3][1] = Closest5Point[2][1];
						
						Closest5Point[2][0] = Closest5Point[1][0];
						Closest5Point[2][1] = Closest5Point[1][1];
						
						Closest5Point[1][0] = Closest5Point[0][0];
						Closest5Point[1][1] = Closest5Point[0][1];
					}
					Closest5Point[0][0] = String.valueOf(DistanceInMeters);
					Closest5Point[0][1] = String.valueOf(i);
					
				}else if (Integer.parseInt(Closest5Point[1][0]) > DistanceInMeters){
					
					if(Integer.parseInt(Closest5Point[1][0]) != 0)
					{
						Closest5Point[4][0] = Closest5Point[3][0];
						Closest5Point[4][1] = Closest5Point[3][1];
						
						Closest5Point[3][0] = Closest5Point[2][0];
						Closest5Point[3][1] = Closest5Point[2][1];
						
						Closest5Point[2][0] = Closest5Point[1][0];
						Closest5Point[2][1] = Closest5Point[1][1];
					}
					
					Closest5Point[1][0] = String.valueOf(DistanceInMeters);
					Closest5Point[1][1] = String.valueOf(i);
					
				}else if (Integer.parseInt(Closest5Point[2][0]) > DistanceInMeters){
					
					if(Integer.parseInt(Closest5Point[2][0]) != 0)
					{
						Closest5Point[4][0] = Closest5Point[3][0];
						Closest5Point[4][1] = Closest5Point[3][1];
						
						Closest5Point[3][0] = Closest5Point[2][0];
						Closest5Point[3][1] = Closest5Point[2][1];
					}
					Closest5Point[2][0] = String.valueOf(DistanceInMeters);
					Closest5Point[2][1] = String.valueOf(i);
					
				}else if (Integer.parseInt(Closest5Point[3][0]) > DistanceInMeters){
					
					if(Integer.parseInt(Closest5Point[3][0]) != 0)
					{
						Closest5Point[4][0] = Closest5Point[3][0];
						Closest5Point[4][1] = Closest5Point[3][1];
					}
					Closest5Point[3][0] = String.valueOf(DistanceInMeters);
					Closest5Point[3][1] = String.valueOf(i);
					
				}else if (Integer.parseInt(Closest5Point[4][0]) > DistanceInMeters){	
					
					Closest5Point[4][0] = String.valueOf(DistanceInMeters);
					Closest5Point[4][1] = String.valueOf(i);
				}
				
				// This check runs after insertion, so any destination farther than 30000 m makes
				// the method return null and stops the scan.
				if(DistanceInMeters > 30000)
				{
					Closest5Point = null;
					break;
				}
			}
	        
	        return Closest5Point; 
		}
	}
	
}
