/*
 * An empty public final class that declares no fields or methods.
 */
package com.cydera.pos;

public final class MyKadReaderPlugin$$ExternalSyntheticBackport0 {
}
