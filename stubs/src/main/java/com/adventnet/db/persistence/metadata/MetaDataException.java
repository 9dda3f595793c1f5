// Stand-in for the host framework: thrown when table metadata cannot be read or changed.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
}
