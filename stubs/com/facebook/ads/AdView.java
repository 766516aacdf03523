// Stand-in for Facebook Audience Network's AdView; no ad is ever served.
package com.facebook.ads;

public class AdView {
    public void destroy() {
    }
}
