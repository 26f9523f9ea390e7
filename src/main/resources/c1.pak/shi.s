5石勇,想让我帮忙？先付50金币。,false,,0,0,0
M付50金币雇佣石勇吗？,xz0,2,付钱,算了,true
;xz0=1,no
^/shiok.s,/shino.s,0,50,0
>
no:
>
