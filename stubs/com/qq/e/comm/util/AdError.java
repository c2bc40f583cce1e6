// Stand-in for the GDT ad SDK's AdError (an ad service, not served). The stand-in always has ads, so none is made.
package com.qq.e.comm.util;

public class AdError {
}
