/*
 * Stand-in for the server framework's query type.
 */
package com.adventnet.ds.query;

public interface Query {
}
