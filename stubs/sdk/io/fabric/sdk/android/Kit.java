// Stand-in for the Fabric SDK: the type of a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit
{
}
