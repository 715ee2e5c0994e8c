#say
say 3 0 "一/n二/n三/n四"
getChannel $said
#sayUp
sayUp 0 -1 hello
getChannel $said
#return
return
#select
toSelect "甲,乙,丙"
getSelect $pick
if $pick 2 third
getChannel $other
#third
getChannel $third
#selectSay
toSelectSay "是,否" 你愿意吗
getSelect $pick
#cues
toCue false 400 0 first
toCue false 400 0 second
say 0 -1 完
getChannel $after
#subtitle
subtitles "滚动的字幕" FFFFFF false 40 false true
getChannel $after
#fixed
subtitles "不能跳过" FFFFFF false 40 true true
getChannel $after
#story
subtitles fast FFFFFF false 40 false false
setStart 4 d c b a /goods.png /story.sprite
getChannel $after
#effect
toEffect 0
getChannel $after
#music
loadMusic /music/menu.mid
#slow
sayHavePerson true
say 0 -1 一句慢慢显示出来的话
sayHavePerson false
getChannel $after
#actor
say 2 7 你好
