package com.eldatec.libs.notifications;

/** What a property of a custom notification sets on its view. */
public enum PropertyType {
    SET_TEXT, SET_TEXT_COLOR, IMAGE_VIEW_RESOURCE, IMAGE_VIEW_URL
}
