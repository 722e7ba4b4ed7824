// helpers the asset pages share
function esc(s){return s==null?'':String(s).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/"/g,'&quot;');}
function parse(s){try{return JSON.parse(s)||{};}catch(e){return {};}}
function btn(label,js){return '<a class="btn" href="javascript:void(0)" onclick="'+js+'">'+label+'</a>';}
function show(h){document.getElementById('page').innerHTML=h;}
function stars(n){n=parseInt(n)||0;var s='';for(var i=0;i<5;i++)s+=i<n?'★':'☆';return s;}
function cmts(c){var l=c.list||[];if(!l.length)return '<div class="row label">暂无评论</div>';var h='';for(var i=0;i<l.length;i++){var t=l[i];h+='<div class="item"><div><b>'+esc(t.nickname||'游客')+'</b> <span class="label">'+esc(t.addtime)+'</span>'+(t.score?' '+stars(t.score):'')+'</div><div>'+esc(t.content)+'</div></div>';}return h;}
function meter(v){v=parseFloat(v);if(!(v>0))return '';return v<1000?parseInt(v)+'米':(v/1000).toFixed(1)+'公里';}
function row(label,v){return '<div class="row"><span class="label">'+label+'：</span>'+esc(v)+'</div>';}
function photo(d,name){return d.photo_url?'<div onclick="caller.onShowGallery()"><img onerror="this.style.display=\'none\'" src="'+esc(d.photo_url)+'" alt="'+esc(name)+'"><div class="label">共'+esc(d.photo_number)+'张图片，点击查看</div></div>':'';}
