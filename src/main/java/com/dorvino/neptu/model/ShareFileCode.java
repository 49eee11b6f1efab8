package com.dorvino.neptu.model;

public enum ShareFileCode {
    FileCodeUnknown(0),	        // 未知文件类型
    FileCodeOther(1),			// 其他文件
    FileCodePhoto(2),			// 图片文件
    FileCodeVideo(3),			// 视频文件
    FileCodeAudio(4),			// 音频文件
    FileCodeWord(5),			// word文档
    FileCodeXLS(6),			    // excel表格
    FileCodePPT(7),			    // PPT文档
    FileCodePDF(8),			    // PDF文档
    FileCodeZip(9),			    // 压缩包文件
    FileCodeText(10),		    // 文本文件
    FileCodeFolder(11),		    // 目录
    FileCodeNote(12);		    // 笔记

    private final int code;	    // 分类码

    ShareFileCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
