// Stand-in for the Facebook SDK's GraphUser (sign-in is not rebuilt here): a user's properties by name.
package com.facebook.model;

public interface GraphUser {
    /**
     * Only named properties, with no typed getters such as getName.
     */
    Object getProperty(String name);
}
