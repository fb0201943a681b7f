/*
 * Serializable carrier for one file to upload: its raw bytes, its file name with extension, and a
 * second name string.
 */
package com.lanvinex.gztwoa.model;

import java.io.Serializable;

public class UploadFile implements Serializable {
	private static final long serialVersionUID = -1734517574219620377L;
	private byte[] fileBytes; // 要上传的文件字节数据
	private String strFileName; // 文件的名称(包括扩展名)
    private String strName;
    public UploadFile() {}// 空的构造函数

	/**
	 * Arguments come in file name, name, bytes order, unlike the field order. The array is kept by
	 * reference, so later changes by the caller show through.
	 */
	public UploadFile(String strFileName,String strName, byte[] fileBytes) {
        this.strFileName = strFileName;
        this.strName = strName;
		this.fileBytes = fileBytes;
	}

	public String getStrFileName() {
		return strFileName;
	}

	public void setStrFileName(String strFileName) {
		this.strFileName = strFileName;
	}

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    public byte[] getFileBytes() {
		return fileBytes;
	}

	public void setFileBytes(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}
}
