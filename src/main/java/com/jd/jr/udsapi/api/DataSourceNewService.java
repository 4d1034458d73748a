/*
 * Declares data source management: a connection test that reports its outcome as a String, listing
 * all sources or those matching given names, paged search returning an IPage, saving, and deletion
 * by numeric id.
 */
package com.jd.jr.udsapi.api;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.jd.jr.udsapi.dto.DataSourceSearchParams;
import com.jd.jr.udsapi.dto.TDataSourceDto;

import java.util.List;

public interface DataSourceNewService {

    String testConnect(TDataSourceDto dataSource);

    List<TDataSourceDto> getDataSourceList();

    List<TDataSourceDto> getDataSourceList(List<String> sourceName);

    IPage<TDataSourceDto> queryByParams(DataSourceSearchParams dataSourceSearchParams);

    void saveDataSource(TDataSourceDto dataSource);

    void deleteDataSource(Long id);

}
