package com.mellatra.core.protocol;

/** Parameter type of ResponseHandler.onNext. */
public class Next {
}
