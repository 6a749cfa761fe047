/*
 * Converts between FileInfo and FileInfoDb by writing one to JSON with GsonUtil and reading it
 * back as the other, so only fields with matching names carry over. The list form converts each
 * item in turn, and an empty list gives an empty list.
 */
package cube.data.model.mapper;

import cube.data.model.db.FileInfoDb;
import cube.service.file.model.FileInfo;
import cube.utils.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * FileInfo 与其数据库记录互转（字段同名）。
 */
public class FileMapper {

    public static List<FileInfo> changeTo(List<FileInfoDb> list) {
        List<FileInfo> result = new ArrayList<>();
        for (FileInfoDb item : list) {
            result.add(GsonUtil.toBean(GsonUtil.toJson(item), FileInfo.class));
        }
        return result;
    }

    public static FileInfoDb changeTo(FileInfo fileInfo) {
        return GsonUtil.toBean(GsonUtil.toJson(fileInfo), FileInfoDb.class);
    }
}
