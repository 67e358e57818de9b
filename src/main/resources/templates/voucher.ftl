<#assign doctype = "voucher"><#include "docinfo.ftl">
