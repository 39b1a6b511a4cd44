/*
 * Stores and reads back three groups of string values in one private SharedPreferences file: the
 * user's profile, the current service's details, and a GCM registration id. Each save method puts
 * its group into one editor and commits it. Each get method returns its group as a String array
 * whose index order follows the save method's parameter order. Any key that has never been written
 * comes back as its paired Default constant, so a get before any save yields "0", "0.0", "-" or
 * empty strings. The three groups use separate keys, so saving one group never changes another.
 */
package com.lorrotra.customerparaiso.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyPreferences {
	
	  /**
	   * All methods here open this file name. Values already saved stay under the old name if it
	   * changes, so the getters would stop finding them.
	   */
	  private static final String PREFS_NAME = "PREFS_TAXISPARAISO_Client";
	  /**
	   * Each Default constant is what a getter returns when its paired PREF_ key is absent. The
	   * PREF_ strings are the stored key names, so renaming one hides values saved under the old
	   * key.
	   */
	  private static final String DefaultUserIDValue = "0"; 
	  private static final String PREF_USERID = "PREF_USERID";
	  private static final String DefaultUserNameValue = "";
	  private static final String PREF_USERNAME = "PREF_USERNAME";
	  private static final String DefaultUserAccountValue = "";
	  private static final String PREF_USERACCOUNT = "PREF_USERACCOUNT";
	  private static final String DefaultUserPasswordValue = "";
	  private static final String PREF_USERPASSWORD = "PREF_USERPASSWORD";
	  private static final String DefaultPhoneValue = "";
	  private static final String PREF_PHONE = "PREF_PHONE";
	  private static final String DefaultEmailValue = "";
	  private static final String PREF_EMAIL = "PREF_EMAIL";
	  private static final String DefaultDeviceDataValue = "";
	  private static final String PREF_DEVICEDATA = "PREF_DEVICEDATA";
	  private static final String DefaultLASTUPDATE = "";
	  private static final String PREF_LASTUPDATE = "PREF_LASTUPDATE";
	  
	  /**
	   * The GCM id is not part of the profile group, so savePreferences leaves it untouched and
	   * only SavePreferences_GCM writes it.
	   */
	  private static final String DefaultGCM_REG_ID = "";
	  private static final String PREF_GCM_REG_ID = "PREF_GCM_REG_ID";
	  
	  
		
	  private static final String DefaultSERVICEIDValue = "0"; 
	  private static final String PREF_SERVICEID = "PREF_SERVICEID";
	  
	  private static final String DefaultSERVICESTATUSValue = "0"; 
	  private static final String PREF_SERVICESTATUS = "PREF_SERVICESTATUS";
	  
	  private static final String DefaultSTARTDIRECTIONValue = ""; 
	  private static final String PREF_STARTDIRECTION = "PREF_STARTDIRECTION";
	  
	  private static final String DefaultREFERENCEValue = ""; 
	  private static final String PREF_REFERENCE = "PREF_REFERENCE";
	  
	  private static final String DefaultDESTINATIONDIRECTIONValue = ""; 
	  private static final String PREF_DESTINATIONDIRECTION = "PREF_DESTINATIONDIRECTION";
	  
	  /**
	   * Coordinates and cost are kept as strings. Their "0.0" defaults mean that
	   * Double.parseDouble on an unset value gives 0.0 instead of throwing on an empty string.
	   */
	  private static final String DefaultSTARTLATValue = "0.0"; 
	  private static final String PREF_STARTLAT = "PREF_STARTLAT";
	  
	  private static final String DefaultSTARTLNGValue = "0.0"; 
	  private static final String PREF_STARTLNG = "PREF_STARTLNG";
	  
	  private static final String DefaultDESTINATIONLATValue = "0.0"; 
	  private static final String PREF_DESTINATIONLAT = "PREF_DESTINATIONLAT";
	  
	  private static final String DefaultDESTINATIONLNGValue = "0.0"; 
	  private static final String PREF_DESTINATIONLNG = "PREF_DESTINATIONLNG";
	  
	  private static final String DefaultSERVICECOSTValue = "0.0"; 
	  private static final String PREF_SERVICECOST = "PREF_SERVICECOST";
	  
	  private static final String DefaultSERVICEUNITValue = "0"; 
	  private static final String PREF_SERVICEUNIT = "PREF_SERVICEUNIT";
	  
	  private static final String DefaultSERVICEUNITNAMEValue = ""; 
	  private static final String PREF_SERVICEUNITNAME = "PREF_SERVICEUNITNAME";
	  
	  /**
	   * Unlike the other text defaults, the unit telephone falls back to "-" rather than an empty
	   * string.
	   */
	  private static final String DefaultSERVICEUNITTELEPHONEValue = "-"; 
	  private static final String PREF_SERVICEUNITTELEPHONE = "PREF_SERVICEUNITTELEPHONE";
	  
	  private static final String DefaultSERVICEKEYValue = ""; 
	  private static final String PREF_SERVICEKEY = "PREF_SERVICEKEY";
	  

	  
	  // SAVE and GET SHARED PREFERENCES
	  
	  public static void savePreferences(Context _Context, String UserID, String UserName, String Account,
	      String Password, String Phone, String Email, String DeviceData){

	    // SharedPreferences settings
	    SharedPreferences settings = _Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // All eight profile values go through this one editor and are written together by the
	    // commit below. Passing null for a value makes putString remove that key, so the getter
	    // then returns its default.
	    SharedPreferences.Editor editor = settings.edit();
	    // LAST UPDATE
	    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The timestamp is computed here rather than passed in, so every save stamps the current
        // local time as two-digit day and month, four-digit year and 24-hour time to the second.
        Calendar cal = Calendar.getInstance();
        String LastUpdate = dateFormat.format(cal.getTime());
        
        
	    editor.putString(PREF_USERID, UserID);
	    editor.putString(PREF_USERNAME, UserName);
	    editor.putString(PREF_USERACCOUNT, Account);
	    editor.putString(PREF_USERPASSWORD, Password);
	    editor.putString(PREF_PHONE, Phone);
	    editor.putString(PREF_EMAIL, Email);
	    editor.putString(PREF_DEVICEDATA, DeviceData);
	    editor.putString(PREF_LASTUPDATE, LastUpdate);
	    // commit writes synchronously before returning, and its boolean success result is not
	    // checked.
	    editor.commit();
	  }
	  
	  /**
	   * Returns eight entries: 0 user id, 1 name, 2 account, 3 password, 4 phone, 5 email, 6
	   * device data, 7 last-update stamp. This is savePreferences' parameter order with the
	   * timestamp appended, and callers must index by it.
	   */
	  public static String[] GetPreferences(Context _Context){
		    // SharedPreferences settings

		    String[] ArrayValues = new String[8];
		    SharedPreferences settings = _Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		    ArrayValues[0]= settings.getString(PREF_USERID, DefaultUserIDValue);
		    ArrayValues[1]= settings.getString(PREF_USERNAME, DefaultUserNameValue);
		    ArrayValues[2]= settings.getString(PREF_USERACCOUNT, DefaultUserAccountValue);
		    ArrayValues[3]= settings.getString(PREF_USERPASSWORD, DefaultUserPasswordValue);
		    ArrayValues[4]= settings.getString(PREF_PHONE, DefaultPhoneValue);
		    ArrayValues[5]= settings.getString(PREF_EMAIL, DefaultEmailValue);
		    ArrayValues[6]= settings.getString(PREF_DEVICEDATA, DefaultDeviceDataValue);
		    ArrayValues[7]= settings.getString(PREF_LASTUPDATE, DefaultLASTUPDATE);
		    return ArrayValues;
		  }
	  
	  /**
	   * Writes all fourteen service values in one commit. Adding a field means adding a key, a
	   * default, a put here, and a get in GetServicePreferences with its array size raised.
	   */
	  public static void saveServicePreferences(Context _Context, String ServiceID, String StatusService, String StartDirection,
			  String Reference, 	String DestinationDirection, String StartLat, String StartLng, String DestinationLat, String DestinationLng,
			  String ServiceCost, String ServiceUnit, String ServiceUnitName, String ServiceUnitTelephone, String ServiceKey ){
		  
		    // SharedPreferences settings
		    SharedPreferences settings = _Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    
		    editor.putString(PREF_SERVICEID, ServiceID);
		    editor.putString(PREF_SERVICESTATUS, StatusService);
		    editor.putString(PREF_STARTDIRECTION, StartDirection);
		    editor.putString(PREF_REFERENCE, Reference);
		    editor.putString(PREF_DESTINATIONDIRECTION, DestinationDirection);
		    editor.putString(PREF_STARTLAT, StartLat);
		    editor.putString(PREF_STARTLNG, StartLng);
		    editor.putString(PREF_DESTINATIONLAT, DestinationLat);
		    editor.putString(PREF_DESTINATIONLNG, DestinationLng);
		    editor.putString(PREF_SERVICECOST, ServiceCost);
		    editor.putString(PREF_SERVICEUNIT, ServiceUnit);
		    editor.putString(PREF_SERVICEUNITNAME, ServiceUnitName);
		    editor.putString(PREF_SERVICEUNITTELEPHONE, ServiceUnitTelephone);
		    editor.putString(PREF_SERVICEKEY, ServiceKey);
		    editor.commit();

	  }
	  
	  /**
	   * Returns fourteen entries in saveServicePreferences' parameter order: 0 service id, 1
	   * status, 2 start direction, 3 reference, 4 destination direction, 5 start lat, 6 start lng,
	   * 7 destination lat, 8 destination lng, 9 cost, 10 unit, 11 unit name, 12 unit telephone, 13
	   * key.
	   */
	  public static String[] GetServicePreferences(Context _Context){
		    // SharedPreferences settings

		    String[] ArrayValues = new String[14];
		    SharedPreferences settings = _Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		    
		    ArrayValues[0]= settings.getString(PREF_SERVICEID, DefaultSERVICEIDValue);
		    ArrayValues[1]= settings.getString(PREF_SERVICESTATUS, DefaultSERVICESTATUSValue);
		    ArrayValues[2]= settings.getString(PREF_STARTDIRECTION, DefaultSTARTDIRECTIONValue);
		    ArrayValues[3]= settings.getString(PREF_REFERENCE, DefaultREFERENCEValue);
		    ArrayValues[4]= settings.getString(PREF_DESTINATIONDIRECTION, DefaultDESTINATIONDIRECTIONValue);
		    ArrayValues[5]= settings.getString(PREF_STARTLAT, DefaultSTARTLATValue);
		    ArrayValues[6]= settings.getString(PREF_STARTLNG, DefaultSTARTLNGValue);
		    ArrayValues[7]= settings.getString(PREF_DESTINATIONLAT, DefaultDESTINATIONLATValue);
		    ArrayValues[8]= settings.getString(PREF_DESTINATIONLNG, DefaultDESTINATIONLNGValue);
		    ArrayValues[9]= settings.getString(PREF_SERVICECOST, DefaultSERVICECOSTValue);
		    ArrayValues[10]= settings.getString(PREF_SERVICEUNIT, DefaultSERVICEUNITValue);
		    ArrayValues[11]= settings.getString(PREF_SERVICEUNITNAME, DefaultSERVICEUNITNAMEValue);
		    ArrayValues[12]= settings.getString(PREF_SERVICEUNITTELEPHONE, DefaultSERVICEUNITTELEPHONEValue);
		    ArrayValues[13]= settings.getString(PREF_SERVICEKEY, DefaultSERVICEKEYValue);
		    
		    return ArrayValues;
		  }
	  
	    /**
	     * Opens the same file with MODE_MULTI_PROCESS instead of MODE_PRIVATE. The single id is
	     * wrapped in a one-element array, and an unset id comes back as an empty string.
	     */
	    public static String[] GetPreferences_GCM(Context _Context){
		    // SharedPreferences settings
		    
	    	String[] ArrayValues = new String[1];
		    SharedPreferences settings = _Context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		    ArrayValues[0]= settings.getString(PREF_GCM_REG_ID, DefaultGCM_REG_ID);
		    return ArrayValues;
		  }
	    
	    /**
	     * Writes only the GCM key, so profile and service keys in the same file are left as they
	     * were.
	     */
	    public static void SavePreferences_GCM(Context _Context, String GCM_REG_ID){

		    // SharedPreferences settings
		    SharedPreferences settings = _Context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString(PREF_GCM_REG_ID, GCM_REG_ID);
		    editor.commit();
	    }
	    
}
