// Stand-in for the shopping SDK's search hit (com.alibaba.imagesearch.Auction): wraps one item.
package com.alibaba.imagesearch;

public class Auction {
    public AuctionItem auctionItem;

    public Auction(AuctionItem auctionItem) {
        this.auctionItem = auctionItem;
    }

    @Override
    public String toString() {
        return "Auction{" + auctionItem + '}';
    }
}
