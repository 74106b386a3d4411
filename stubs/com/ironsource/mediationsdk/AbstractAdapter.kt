// Stand-in for the ironSource mediation SDK's AbstractAdapter (an ad service's SDK, not rebuilt):
// a network adapter that names its provider.
package com.ironsource.mediationsdk

abstract class AbstractAdapter(val providerName: String)
