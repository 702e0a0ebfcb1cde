// The stand-in geocoder serves HTTPS on the JDK's own TLS, whose handshake fails once Robolectric has
// made Conscrypt the first security provider; so the tests run the app's HTTPS calls on the JDK's TLS.
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.selvavia.apps.boardbus;

import org.robolectric.annotation.ConscryptMode;
