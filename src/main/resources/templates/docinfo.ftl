<#-- One page of records of an integrated content as the receive XML (docinfo): scalar fields as elements,
     "xxx-list" arrays as <xxx-list><xxx>..</xxx></xxx-list>, the downloaded files of "file" as the file list. -->
<?xml version="1.0" encoding="UTF-8"?>
<docinfo>
<header><rearchflag>addnew</rearchflag><doctype>${doctype}</doctype><creater>${integrateSystem!}</creater><#if printTplNumber??><printtplnumber>${printTplNumber}</printtplnumber></#if></header>
<datalist>
<#list data as d>
<data>
<#list d?keys as k><#assign v = d[k]><#if v?is_sequence><#if k?ends_with("-list")><${k}><#list v as item><${k?remove_ending("-list")}><#list item?keys as ik><${ik}>${item[ik]?string}</${ik}></#list></${k?remove_ending("-list")}></#list></${k}></#if><#elseif v?is_number><${k}>${v?c}</${k}><#elseif v?is_string || v?is_boolean><${k}>${v?string}</${k}></#if></#list>
<#if d.file?? && d.file?is_sequence><file-list><#list d.file as f><file><name>${f.fileName}</name><srcName>${f.fileName}</srcName></file></#list></file-list></#if>
</data>
</#list>
</datalist>
</docinfo>
