/* Stand-in for the Urban Airship SDK (not served by any registry): take-off options. */
package com.urbanairship;

public class AirshipConfigOptions {
}
