/*
 * Starts the Spring Boot service, scanning components under four package roots and MyBatis mappers
 * in two packages. It also registers two beans. One is a MyBatis-Plus interceptor that adds
 * MySQL-dialect paging to mapper queries. The other is an Ignite configurer that limits cluster
 * discovery to a fixed list of addresses.
 */
package com.jd.jr.udsapi;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.ignite.springframework.boot.autoconfigure.IgniteConfigurer;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import java.util.List;

/**
 * 服务启动类
 */
@SpringBootApplication(scanBasePackages = {"com.jd.jr.udsapi", "com.jdjr.haiyi", "com.jd.haiyi", "com.bocloud"})
@MapperScan({"com.jd.jr.udsapi.resposity.mapper", "com.jd.haiyi.versionframework.core.mapper"})
public class UdsApiApplication {

    public static void main(String[] args) {
        SpringApplication.run(UdsApiApplication.class, args);
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Paging SQL is always generated in MySQL form, for example a LIMIT clause, whichever
        // database a paged mapper query runs against.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }

    /**
     * Ignite节点只通过配置的地址发现其他节点
     */
    @Bean
    public IgniteConfigurer igniteConfigurer(@Value("${uds.ignite.addresses}") List<String> addresses) {
        // Addresses are bound from the uds.ignite.addresses property as a list, so a
        // comma-separated value splits into entries. A node looks for peers only at these
        // addresses.
        return configuration -> configuration.setDiscoverySpi(
                new TcpDiscoverySpi().setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(addresses)));
    }
}
