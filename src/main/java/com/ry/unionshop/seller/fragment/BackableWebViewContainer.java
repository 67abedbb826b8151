/*
 * Lets a caller ask a web view container to go back.
 */
package com.ry.unionshop.seller.fragment;

public interface BackableWebViewContainer {
  public void back();
}
