/*
 * Stand-in for the server framework's writable DataObject.
 */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
