/* Stand-in for Umeng's update SDK (not served). */
package com.umeng.update;

public class UpdateResponse {
}
