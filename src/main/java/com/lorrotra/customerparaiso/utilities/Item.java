/*
 * Plain holder for one list entry: a creation date, a full address, a reference, origin
 * coordinates, a destination with its coordinates, and a nickname, all kept as strings. MyAdapter
 * reads each value through the getters to fill one row.
 */
package com.lorrotra.customerparaiso.utilities;

public class Item {

	public String CreationDate;
    public String CompleteDirection;
    public String Referencia;
    public String Latitude;
    public String Longitude;
    public String Destination;
    public String DestinationLatitude;
    public String DestinationLongitude;
    public String NickName;

    /**
     * The parameters are stored in order with no checks; the fields are public, so a value
     * assigned later is what the getter returns.
     */
    public Item(String CreationDate, String CompleteDirection, String Referencia, String Latitude, String Longitude, String Destination, String DestinationLatitude, String DestinationLongitude, String NickName) {
        this.CreationDate = CreationDate;
        this.CompleteDirection = CompleteDirection;
        this.Referencia = Referencia;
        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.Destination = Destination;
        this.DestinationLatitude = DestinationLatitude;
        this.DestinationLongitude = DestinationLongitude;
        this.NickName = NickName;
    }

    public String getCreationDate() {
        return CreationDate;
    }

    public String getCompleteDirection() {
        return CompleteDirection;
    }

    public String getReferencia() {
        return Referencia;
    }
    
    public String getLatitude() {
        return Latitude;
    }
    
    public String getLongitude() {
        return Longitude;
    }
    
    public String getDestination() {
        return Destination;
    }
    
    public String getDestinationLatitude() {
        return DestinationLatitude;
    }
    
    public String getDestinationLongitude() {
        return DestinationLongitude;
    }
    
    public String getNickName() {
        return NickName;
    }
    
}
