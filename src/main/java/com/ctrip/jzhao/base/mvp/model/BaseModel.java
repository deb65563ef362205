/*
 * Empty base class for model objects, with no state or behavior.
 */
package com.ctrip.jzhao.base.mvp.model;

public class BaseModel {
}
