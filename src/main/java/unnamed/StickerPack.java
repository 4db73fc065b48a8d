package unnamed;

/**
 * The metadata of one sticker pack, one field for each column of sticker_packs.
 */
public class StickerPack {
    public String identifier;
    public String name;
    public String publisher;
    public String iconFileName;
    public String androidPlayStoreLink;
    public String iosAppStoreLink;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public String imageDataVersion;
    public boolean avoidCache;
}
