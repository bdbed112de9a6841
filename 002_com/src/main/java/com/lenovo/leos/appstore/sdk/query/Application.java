/*
 * Plain data holder for one app record in an update query, used in both directions.
 * QueryAppUpdateAPI fills only the package name, version code and system-app flag before sending
 * it. The reply's updatable apps come back as this type, and DialogHelper reads their version,
 * description, package name and version code. Every field has a getter and a setter with no
 * checks, so any field stays null or zero until something sets it, and toString prints all of them
 * for logging.
 */
package com.lenovo.leos.appstore.sdk.query;

/**
 * 网络请求-应用信息
 */
public class Application {
    // 应用包名
    private java.lang.String packageName;
    // 应用版本号
    private java.lang.String versionCode;
    // 系统应用标识;“0： 非系统应用 ”;“1:系统应用 ”;“2: 已更新的系统应用”
    private java.lang.String systemAppFlag;
    // 新版本应用价格
    private java.lang.String price;
    // 下载大小
    private java.lang.String size;
    // Icon地址
    private java.lang.String iconAddr;
    // 平均星级
    private java.lang.String averageStar;
    // 发布日期
    private java.lang.String publishDate;
    // 应用名字
    private java.lang.String name;
    // 收费标志
    private java.lang.String ispay;
    private java.lang.String discount;
    // 版本名称
    private java.lang.String version;
    // 增量更新标志
    private int isSmart;
    // 增量更新使用低版本应用签名(如果支持增量)
    private java.lang.String newVersionSignture;
    // 应用合并之后的md5(如果支持增量)
    private java.lang.String tmd5;
    // 增量包大小
    private long patchSize;
    // 应用升级内容
    private java.lang.String updateDesc;
    private int credit;
    private java.lang.String bizinfo;
    private int reportVisit;
    private int lcaId;
    
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getIconAddr() {
        return iconAddr;
    }

    public void setIconAddr(String iconAddr) {
        this.iconAddr = iconAddr;
    }

    public String getAverageStar() {
        return averageStar;
    }

    public void setAverageStar(String averageStar) {
        this.averageStar = averageStar;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIspay() {
        return ispay;
    }

    public void setIspay(String ispay) {
        this.ispay = ispay;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    /**
     * DialogHelper builds no dialog when this is null, and otherwise formats it into the dialog
     * title, so a reply without it never reaches the user.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getIsSmart() {
        return isSmart;
    }

    public void setIsSmart(int isSmart) {
        this.isSmart = isSmart;
    }

    public String getNewVersionSignture() {
        return newVersionSignture;
    }

    public void setNewVersionSignture(String newVersionSignture) {
        this.newVersionSignture = newVersionSignture;
    }

    public String getTmd5() {
        return tmd5;
    }

    public void setTmd5(String tmd5) {
        this.tmd5 = tmd5;
    }

    public long getPatchSize() {
        return patchSize;
    }

    public void setPatchSize(long patchSize) {
        this.patchSize = patchSize;
    }

    /**
     * Shown unchanged as the dialog body; DialogHelper does not check it, so a null here simply
     * gives an empty body text.
     */
    public String getUpdateDesc() {
        return updateDesc;
    }

    public void setUpdateDesc(String updateDesc) {
        this.updateDesc = updateDesc;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public String getBizinfo() {
        return bizinfo;
    }

    public void setBizinfo(String bizinfo) {
        this.bizinfo = bizinfo;
    }

    public int getReportVisit() {
        return reportVisit;
    }

    public void setReportVisit(int reportVisit) {
        this.reportVisit = reportVisit;
    }

    public int getLcaId() {
        return lcaId;
    }

    public void setLcaId(int lcaId) {
        this.lcaId = lcaId;
    }

    /**
     * QueryAppUpdateAPI sets this from the host app's own package flags, not from the queried
     * package, so the value describes whoever calls the API.
     */
    public void setSystemAppFlag(java.lang.String systemAppFlag) {
        this.systemAppFlag = systemAppFlag;
    }
    
    public java.lang.String getSystemAppFlag() {
    	return systemAppFlag;
    }

    public java.lang.String getPackageName() {
    	return packageName;
    }

    /**
     * This and the version code are the only identity fields QueryAppUpdateAPI puts into a
     * request; the store page link is also built from them.
     */
    public void setPackageName(java.lang.String packageName) {
    	this.packageName = packageName;
    }

    /**
     * Kept as a string and concatenated as is into the store link, so a null becomes the text
     * "null" there.
     */
    public java.lang.String getVersionCode() {
    	return versionCode;
    }

    public void setVersionCode(java.lang.String versionCode) {
    	this.versionCode = versionCode;
    }

    public java.lang.String getPrice() {
    	return price;
    }

    public void setPrice(java.lang.String price) {
    	this.price = price;
    }

	@Override
	public String
	toString() {
		// Strings appear in single quotes and numbers without them, so an unset string prints as
		// 'null' while an unset int prints as 0.
		return "Application{" +
				"packageName='" + packageName + '\'' +
				", versionCode='" + versionCode + '\'' +
				", systemAppFlag='" + systemAppFlag + '\'' +
				", price='" + price + '\'' +
				", size='" + size + '\'' +
				", iconAddr='" + iconAddr + '\'' +
				", averageStar='" + averageStar + '\'' +
				", publishDate='" + publishDate + '\'' +
				", name='" + name + '\'' +
				", ispay='" + ispay + '\'' +
				", discount='" + discount + '\'' +
				", version='" + version + '\'' +
				", isSmart=" + isSmart +
				", newVersionSignture='" + newVersionSignture + '\'' +
				", tmd5='" + tmd5 + '\'' +
				", patchSize=" + patchSize +
				", updateDesc='" + updateDesc + '\'' +
				", credit=" + credit +
				", bizinfo='" + bizinfo + '\'' +
				", reportVisit=" + reportVisit +
				", lcaId=" + lcaId +
				'}';
	}
}
