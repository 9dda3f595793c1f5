// Stand-in for the host framework: thrown when a query cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
}
