// Stand-in for the Yandex mobile ads SDK's InterstitialAd (an ad service's SDK, not rebuilt): only
// its type is used, as the target of the search inside a mediation ad.
package com.yandex.mobile.ads.interstitial

class InterstitialAd
