/*
 * Stand-in of the ad SDK's ad request (see AdView): a plain object that carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
