/*
 * Plain holder for one place's text attributes and a numeric rank. Four fields are public and read
 * or written directly, while the rest are private and reached only through paired setters and
 * getters. Every accessor takes a Context argument and keeps the same null-passing behaviour.
 * getCredentials is the only member that derives a value from more than one field.
 */
package com.velbevik.model;

import android.content.Context;

public final class PlaceInfo {

    private String description;

    public String symbol;     
    
    private String category;

    public String title;
    
    public String subtitle;
    
    /**
     * These seven values are reachable only through the accessor pairs below, so callers must pass
     * a Context even just to read them.
     */
    private String name,imageUrl,url,phone,address,email,color;
   
    
    public int rank; 
    
    public final void setEmail(final String email, final Context ctx){
        // Both branches of the conditional store the argument unchanged, so a null clears the
        // field; the other setters follow the same pattern.
        this.email=(email==null)?null:email;
    }

    public final String getEmail(final Context ctx){
        // Returns the stored value as is, which is null when the setter was never called or was
        // given null.
        return (this.email != null)? this.email: null;
    }

    public final void setAddress(final String address, final Context ctx){
        this.address=(address==null)?null:address;
    }

    public final String getAddress(final Context ctx){
        return (this.address != null)? this.address: null;
    }

    public final void setPhone(final String phone, final Context ctx){
        this.phone=(phone==null)?null:phone;
    }

    public final String getPhone(final Context ctx){
        return (this.phone != null)? this.phone: null;
    }

    public final void setCategory(final String c, final Context ctx){
        this.category=(c==null)?null:c;
    }

    public final String getCategory(final Context ctx){
        return (this.category != null)? this.category: null;
    }
    
    public final void setDescription( final String d, final Context ctx){
        this.description=(d==null)?null:d;
    }

    public final String getDescription(final Context ctx){
        return (this.description != null)? this.description: null;
    }

    public final void setName( final String n, final Context ctx){
        this.name=(n==null)?null:n;
    }

    public final String getImageUrl(final Context ctx){
        return (this.imageUrl != null)? this.imageUrl: null;
    }

    public final void setUrl( final String u, final Context ctx){
        this.url=(u==null)?null:u;
    }

    public final String getUrl(final Context ctx){
        return (this.url != null)? this.url: null;
    }

    public final void setColor( final String c, final Context ctx){
        this.color=(c==null)?null:c;
    }

    public final String getColor(final Context ctx){
        return (this.color != null)? this.color: null;
    }
    
    public final void setImageUrl( final String u, final Context ctx){
        this.imageUrl=(u==null)?null:u;
    }

    /** login:password of the web app account, for basic authentication */
    public final String getCredentials(final Context ctx){
        // Joins the public subtitle field and the private phone field with a colon; Java string
        // concatenation turns a null field into the text "null", so subtitle "ab" with no phone
        // gives "ab:null".
        return subtitle + ":" + phone;
    }

    public final String getName(final Context ctx){
        return (this.name != null)? this.name: null;
    }
}
