package com.velvivel.anycoin;

/**
 * One rates request of the offline pass. The url asks from mainAssetSymbol to assetSymbol when
 * directRequest is true, the other way round when false. assetSymbol is "" in an aggregated
 * request, whose response keys name the assets.
 */
public class RemoteRequset {
    public String mainAssetSymbol;
    public String assetSymbol;
    public String url;
    public boolean directRequest;

    public RemoteRequset(String mainAssetSymbol, String assetSymbol, String url, boolean directRequest) {
        this.mainAssetSymbol = mainAssetSymbol;
        this.assetSymbol = assetSymbol;
        this.url = url;
        this.directRequest = directRequest;
    }
}
