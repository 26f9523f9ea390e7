top:
O2,true,石勇
`2,3
Y2,4,false,1
>
