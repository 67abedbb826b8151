/*
 * An empty marker interface, implemented by the screen fragments below.
 */
package com.ry.unionshop.seller.fragment;

public interface BaseScreenFragment {

}
