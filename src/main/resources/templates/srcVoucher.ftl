<#assign doctype = "srcVoucher"><#include "docinfo.ftl">
