// Stand-in for the host framework: the base class of a migration pre-processor, which does nothing of its own.
package com.adventnet.persistence;

public class DefaultPreProcessor {
}
