/*
 * Adds no fields or methods of its own to DirtyableCoreObject and carries only the base class's
 * state.
 */
package com.belvarex.mobile.model;

import com.dratanex.core.DirtyableCoreObject;

public class FindDataChanged extends DirtyableCoreObject {

}
